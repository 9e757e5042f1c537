// Stand-in of the PLM server's business object, found by its physicalid.
package matrix.db;

public class BusinessObject {

    private final String physicalid;

    public BusinessObject(String physicalid) {
        this.physicalid = physicalid;
    }

    public boolean exists(Context ctx) {
        return ctx.objects.containsKey(physicalid);
    }

    /** The formats of the object, one for each format[NAME].file field. */
    public FormatList getFormats(Context ctx) {
        FormatList formats = new FormatList();
        for (String key : ctx.objects.get(physicalid).keySet()) {
            if (key.startsWith("format[") && key.endsWith("].file")) {
                formats.add(new Format(key.substring("format[".length(), key.length() - "].file".length())));
            }
        }
        return formats;
    }

    /** The files of a format: none when its value is empty. */
    public FileList getFiles(Context ctx, String formatName) {
        FileList files = new FileList();
        String name = ctx.objects.get(physicalid).get("format[" + formatName + "].file");
        if (name != null && !name.isEmpty()) {
            files.add(new File(name));
        }
        return files;
    }
}

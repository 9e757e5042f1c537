// Stand-in of the PLM server's format of a business object.
package matrix.db;

public class Format {

    private final String name;

    Format(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

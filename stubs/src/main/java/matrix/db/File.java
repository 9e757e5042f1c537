// Stand-in of the PLM server's file checked into a format.
package matrix.db;

public class File {

    private final String name;

    File(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

// Stand-in of the PLM server's list of a format's files.
package matrix.db;

import java.util.ArrayList;

public class FileList extends ArrayList<File> {
}

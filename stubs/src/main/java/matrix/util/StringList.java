// Stand-in of the PLM server's string list.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}

// Stand-in of the PLM server's query row: the selected values of one business object.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {

    private final Map<String, String> selectData;

    BusinessObjectWithSelect(Map<String, String> selectData) {
        this.selectData = selectData;
    }

    /** The value of a selected physicalid, format[NAME].file or attribute[NAME]: '' when the object has none. */
    public String getSelectData(String select) {
        return selectData.get(select);
    }
}

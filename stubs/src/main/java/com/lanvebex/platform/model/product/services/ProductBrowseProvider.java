// Stand-in of the platform's product browse services: the authoring file is the file of format "1".
package com.lanvebex.platform.model.product.services;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.product.itf.IPrdXCADOpenServices;

import java.util.HashMap;

import matrix.db.BusinessObject;
import matrix.db.FileList;

/**
 * Each map key gets the first file of format "1" as Filename, or null when that format has no
 * file.
 */
public class ProductBrowseProvider {

    public static IPrdXCADOpenServices getPrdXCADOpenServices() {
        return (ctx, navObjects) -> {
            HashMap<INavBusObject, HashMap<String, String>> fileInfos = new HashMap<>();
            for (INavBusObject navObject : navObjects.keySet()) {
                String pid = ((IOxIdentifiable) navObject).getOxid().getPhysicalid();
                FileList files = new BusinessObject(pid).getFiles(ctx, "1");
                HashMap<String, String> fileInfo = null;
                if (!files.isEmpty()) {
                    fileInfo = new HashMap<>();
                    fileInfo.put("Filename", files.get(0).getName());
                }
                fileInfos.put(navObject, fileInfo);
            }
            return fileInfos;
        };
    }
}

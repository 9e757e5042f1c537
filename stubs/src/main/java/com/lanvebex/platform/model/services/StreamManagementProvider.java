// Stand-in of the platform's stream management: renaming sets the file of format "1".
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IStreamCheckinInformations;
import com.lanvebex.platform.model.itf.IStreamRenameServices;
import com.lanvebex.platform.model.itf.IStreamRenamingInfosBuilder;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;

/**
 * A rename only replaces the format[1].file value in memory with newBasename.extension; it reaches
 * the file when an update transaction commits.
 */
public class StreamManagementProvider {

    public static IStreamRenamingInfosBuilder getStreamRenamingInfosBuilder() {
        return RenamingInfo::new;
    }

    public static IStreamRenameServices getStreamRenameServices() {
        return (ctx, infos) -> {
            for (IStreamCheckinInformations info : infos) {
                RenamingInfo renaming = (RenamingInfo) info;
                String pid = ((IOxIdentifiable) renaming.navObject).getOxid().getPhysicalid();
                ctx.getObjects().get(pid).put("format[1].file", renaming.newBasename + "." + renaming.extension);
            }
        };
    }

    private static class RenamingInfo implements IStreamCheckinInformations {

        final INavBusObject navObject;
        final String newBasename;
        final String extension;

        RenamingInfo(INavBusObject navObject, String newBasename, String extension) {
            this.navObject = navObject;
            this.newBasename = newBasename;
            this.extension = extension;
        }
    }
}

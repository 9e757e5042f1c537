// Stand-in of the platform's builder of stream renaming descriptions.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;

public interface IStreamRenamingInfosBuilder {

    IStreamCheckinInformations buildAuthoringStreamInfoForRenaming(INavBusObject navObject, String newBasename, String extension);
}

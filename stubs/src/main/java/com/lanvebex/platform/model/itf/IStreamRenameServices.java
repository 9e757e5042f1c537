// Stand-in of the platform's stream renaming service.
package com.lanvebex.platform.model.itf;

import java.util.List;

import matrix.db.Context;

public interface IStreamRenameServices {

    /** Renames each object's authoring file, inside the context's update transaction. */
    void renameStream(Context ctx, List<IStreamCheckinInformations> infos);
}

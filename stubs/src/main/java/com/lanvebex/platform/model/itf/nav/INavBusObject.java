// Stand-in of the platform's navigable business object.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject {
}

// Stand-in of the platform's description of a stream to check in or rename.
package com.lanvebex.platform.model.itf;

public interface IStreamCheckinInformations {
}

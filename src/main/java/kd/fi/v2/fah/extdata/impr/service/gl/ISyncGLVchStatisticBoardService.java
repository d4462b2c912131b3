/* Builds the GL voucher statistics board of the accounting hub. */
package kd.fi.v2.fah.extdata.impr.service.gl;

import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;

public interface ISyncGLVchStatisticBoardService {
    /** Rebuilds the board from the data, keeps it in the distributed cache and returns it. */
    FahSyncGLVchStatisticBoard syncNoticeBoardData();
}

/*
 * Rebuilds the GL voucher statistics board and keeps it as JSON under "fahSyncGLVchStatisticBoard"
 * in the board's distributed cache, valid for ten minutes.
 */
package kd.fi.v2.fah.extdata.impr.service;

import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.v2.fah.dao.query.voucher.SyncGLVchStatisticBoardDaoImpl;
import kd.fi.v2.fah.extdata.impr.service.gl.ISyncGLVchStatisticBoardService;
import kd.fi.v2.fah.extsync.models.FahSyncGLVchStatisticBoard;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class SyncGLVchStatisticBoardServiceImpl implements ISyncGLVchStatisticBoardService {
    private static final long VALID_MILLIS = 10 * 60 * 1000L;

    @Override
    public FahSyncGLVchStatisticBoard syncNoticeBoardData() {
        FahSyncGLVchStatisticBoard board = SyncGLVchStatisticBoardDaoImpl.queryBoard();
        board.setExpiredTime(System.currentTimeMillis() + VALID_MILLIS);
        CacheHelper.getDistributeCache(CacheModule.GlManualVoucherFahSyncNoticeBoard)
                .put("fahSyncGLVchStatisticBoard", FahSerializeHelper.toJsonString(board));
        return board;
    }
}

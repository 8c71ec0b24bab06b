package com.pelnemex.recordmodule.callback;

import com.pelnemex.recordmodule.aidl.IRecordService;

/**
 * RecordController 与 RecordService 连接成功的回调
 */
public interface ServiceConnectCallback {
    void onServiceConnected(IRecordService service);
}

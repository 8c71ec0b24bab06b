package com.pelnemex.recordmodule.model;

/**
 * 录屏状态，顺序即 IRecordService.getStateOrdinal() 传回的序号
 */
public enum RecordState {
    IDLE,
    PREPARED,
    RECORDING,
    PAUSED,
    STOPED,
    ERROR,
    SCREENSAVER,
    CASTING
}

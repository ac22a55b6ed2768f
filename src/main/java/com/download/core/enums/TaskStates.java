/*
 * Integer codes for a download task's state, from initial through ready, downloading and paused to
 * finished, with a catch-all end state.
 */
package com.download.core.enums;

public class TaskStates {

    public static final int INIT = 0;//初始状态
    public static final int READY = 1; //已就绪
    public static final int DOWNLOADING = 2; //下载中
    public static final int PAUSED = 3; //手动终止暂停
    public static final int DOWNLOAD_FINISHED = 4; //下载成功
    public static final int END = 5; //其他状态

}

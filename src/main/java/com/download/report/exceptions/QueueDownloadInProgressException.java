package com.download.report.exceptions;

/**
 * In case a queue download can not be started (because is already in progress)
 **/
public class QueueDownloadInProgressException extends IllegalStateException {

    public QueueDownloadInProgressException() {
        super("queue download is already in progress");
    }

}

package com.download.report.exceptions;

/**
 * In case a queue process can not be stopped (because it was not started yet)
 **/
public class QueueDownloadNotStartedException extends IllegalStateException {

    public QueueDownloadNotStartedException() {
        super("Queue Download not started yet");
    }

}

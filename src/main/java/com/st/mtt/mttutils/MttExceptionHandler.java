/*
 * Logs every exception that reaches this handler through log4j, together with the name of the
 * thread it came from and its stack trace.
 */
package com.st.mtt.mttutils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the exceptions that no code catches.
 */
public class MttExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = LogManager.getLogger(MttExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logger.error("Uncaught exception in thread " + thread.getName(), ex);
    }
}

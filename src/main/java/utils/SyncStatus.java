/*
 * Plain enum of five constants, with no fields or methods.
 */
package utils;

public enum SyncStatus {LOCAL, LOCAL_AND_UPLOADED, FULL, RS, RS_CLOSED}

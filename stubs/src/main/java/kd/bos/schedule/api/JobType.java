/* Stand-in for the host platform: how the scheduler runs a job: at once (REALTIME) or as planned. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}

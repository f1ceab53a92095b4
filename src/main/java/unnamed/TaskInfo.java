/*
 * Immutable description of a task: a name, a running mode name, options, input and output stream
 * lists, and a preload flag. equals compares all six fields, and hashCode mixes them in the same
 * order with a fixed constant in third place. toString prints a fixed graph name and labels the
 * flag enableFlowLimiting.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TaskInfo {
    public final List inputStreams;
    public final boolean isReadyToPreload;
    /**
     * Stored as given, so later changes to the caller's list show through here.
     */
    public final ArrayList outputStreams;
    public final String taskName;
    public final Object taskOptions;
    public final String taskRunningModeName;

    public TaskInfo(String str, String str2, Object taskOptions, List list, ArrayList arrayList, boolean z) {
        this.taskName = str;
        this.taskRunningModeName = str2;
        this.taskOptions = taskOptions;
        this.inputStreams = list;
        this.outputStreams = arrayList;
        this.isReadyToPreload = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TaskInfo) {
            TaskInfo taskInfo = (TaskInfo) obj;
            // Every field except the flag is compared with equals, so a null field throws
            // NullPointerException.
            if (this.taskName.equals(taskInfo.taskName) && this.taskRunningModeName.equals(taskInfo.taskRunningModeName) && this.taskOptions.equals(taskInfo.taskOptions) && this.inputStreams.equals(taskInfo.inputStreams) && this.outputStreams.equals(taskInfo.outputStreams) && this.isReadyToPreload == taskInfo.isReadyToPreload) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The fixed constant between the running mode name and the options shifts every hash the
        // same way; the flag uses Boolean's hash values, 1231 for true and 1237 for false.
        return ((((((((((((this.taskName.hashCode() ^ 1000003) * 1000003) ^ this.taskRunningModeName.hashCode()) * 1000003) ^ 0x694ee393) * 1000003) ^ this.taskOptions.hashCode()) * 1000003) ^ this.inputStreams.hashCode()) * 1000003) ^ this.outputStreams.hashCode()) * 1000003) ^ (this.isReadyToPreload ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        // taskGraphName is printed as fixed text and is not a stored field.
        return "TaskInfo{taskName=" + this.taskName + ", taskRunningModeName=" + this.taskRunningModeName + ", taskGraphName=mediapipe.tasks.vision.pose_landmarker.PoseLandmarkerGraph, taskOptions=" + this.taskOptions + ", inputStreams=" + this.inputStreams + ", outputStreams=" + this.outputStreams + ", enableFlowLimiting=" + this.isReadyToPreload + "}";
    }
}

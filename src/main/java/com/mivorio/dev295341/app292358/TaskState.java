package com.mivorio.dev295341.app292358;

/** State of a background step (playlist load, save or expansion). */
public enum TaskState {
    PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}

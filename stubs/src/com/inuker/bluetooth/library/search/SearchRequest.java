package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * The search's tasks, run one after another: BLE scans and classic discoveries, each for its
 * duration in milliseconds.
 */
public class SearchRequest {

    private final List<Task> tasks = new ArrayList<>();

    public List<Task> getTasks() {
        return tasks;
    }

    public static class Task {
        public final boolean le;
        public final int duration;

        Task(boolean le, int duration) {
            this.le = le;
            this.duration = duration;
        }
    }

    public static class Builder {
        private final SearchRequest request = new SearchRequest();

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                request.tasks.add(new Task(true, duration));
            }
            return this;
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            request.tasks.add(new Task(false, duration));
            return this;
        }

        public SearchRequest build() {
            return request;
        }
    }
}

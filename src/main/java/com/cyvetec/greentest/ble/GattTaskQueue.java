/*
 * Runs characteristic reads, characteristic writes and descriptor writes on one BluetoothGatt
 * strictly one at a time. Tasks wait in a blocking queue, and a worker thread that enqueue starts
 * on demand polls that queue every 5 ms. The worker issues the next task only when no current task
 * is set. The current task stays in place until takeCurrentTask hands it back, or until the gatt
 * call fails at once, in which case its listener gets a FAILED event. clear drops pending tasks
 * and the current slot, and stop ends the worker.
 */
package com.cyvetec.greentest.ble;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.LinkedBlockingQueue;

final class GattTaskQueue {


    private BluetoothGatt gatt;
    private volatile boolean running;
    private Thread worker;
    private final LinkedBlockingQueue<ReadWriteTask> queue;
    /**
     * Volatile because the worker sets it while callers of clear and takeCurrentTask reset it from
     * other threads.
     */
    private volatile ReadWriteTask currentTask;

    GattTaskQueue(BluetoothGatt gatt) {
        this.gatt = gatt;
        queue = new LinkedBlockingQueue<ReadWriteTask>();
    }

    private void startWorker() {
        running = true;
        worker = new Thread(new GattTaskRunner());
        worker.start();
    }

    public void clear() {
        currentTask = null;
        queue.clear();
    }

    /**
     * Freeing the slot is what lets the worker start the next task; until then the queue does not
     * advance.
     */
    public ReadWriteTask takeCurrentTask() {
        ReadWriteTask task = currentTask;
        currentTask = null;
        return task;
    }

    public void enqueue(ReadWriteTask task) {
        queue.add(task);
        // A worker that ended after stop is replaced by a new one on the next enqueue.
        if (worker == null || !worker.isAlive()) {
            startWorker();
        }
    }

    public void stop() {
        running = false;
        Thread current = Thread.currentThread();
        // A thread joining itself would wait forever, so from the worker the join is skipped and
        // the loop exits on its next check of running.
        if (current != worker) {
            try {
                worker.join();
            } catch (Exception ignored) {
            }
        }
    }

    // Runs queued GATT operations one at a time until the current one is taken back.
    private final class GattTaskRunner implements Runnable {

        @Override
        public void run() {
            while (running) {
                ReadWriteTask task;
                if (currentTask == null && (task = queue.poll()) != null) {
                    currentTask = task;
                    boolean success = false;
                    switch (task.getType()) {
                        case READ:
                            success = gatt.readCharacteristic(task.getCharacteristic());
                            break;
                        case WRITE:
                            success = gatt.writeCharacteristic(task.getCharacteristic());
                            break;
                        case WRITE_DESCRIPTOR:
                            success = gatt.writeDescriptor(task.getDescriptor());
                            break;
                        default:
                            break;
                    }
                    // A false return means the operation never started, so the slot is freed at
                    // once instead of waiting for takeCurrentTask.
                    if (!success) {
                        ReadWriteListener listener = task.getListener();
                        if (listener != null) {
                            listener.onEvent(new ReadWriteListener.ReadWriteEvent(ReadWriteListener.ReadWriteEvent.Status.FAILED));
                        }
                        currentTask = null;
                    }
                }
                try {
                    // The 5 ms pause keeps the loop from spinning while a task is in flight or the
                    // queue is empty.
                    Thread.sleep(5);
                } catch (Exception ignored) {
                }

            }
        }
    }

}

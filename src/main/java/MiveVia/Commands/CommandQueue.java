/*
 * Runs Bluetooth GATT commands one at a time. enqueue() hands each command the internal forwarding
 * callback and appends it. The head of the list is the command in flight, and it starts at once if
 * the list was empty. The forwarding callback passes each overridden event on to the delegate. On
 * events that end an operation it then calls advance(), which pops the head, starts the next
 * command and posts its timeout on a main-looper Handler. The list also serves as the lock for
 * every queue change and for arming timeouts.
 */
package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

public class CommandQueue {
    /**
     * Head element is the command currently running. It stays in the list until a completion event
     * pops it. The list is also the monitor that enqueue, clear and advance synchronize on.
     */
    private final LinkedList<Command> queue = new LinkedList<>();
    /**
     * Owned by this queue alone, so removeCallbacksAndMessages(null) cancels only this queue's
     * timeout runnables. It is bound to the main looper, so timeouts fire on the main thread
     * whichever thread built the queue.
     */
    private Handler handler;
    /**
     * Receives every event the forwarding callback overrides, before the queue advances.
     */
    private BluetoothGattCallback delegate;

    public CommandQueue(BluetoothGattCallback callback) {
        this.delegate = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }



    /**
     * Pending timeouts are cancelled under the queue's lock, so no advance() can arm one for a
     * command that is being dropped, and no onTimeout fires for it.
     */
    public void clear() {
        synchronized (queue) {
            handler.removeCallbacksAndMessages(null);
            queue.clear();
        }
    }

    public void enqueue(Command command) {
        synchronized (queue) {
            // Commands report to the forwarding callback instead of the delegate, so their
            // completion events drive advance().
            command.setGattCallback(gattCallback);
            queue.add(command);
            // A size of 1 means the list was empty and nothing was in flight, so the new command
            // starts immediately. Otherwise it waits for advance(). A command started here gets no
            // timeout posted; only advance() posts one.
            if (queue.size() == 1) {
                command.run();
            }
        }
    }

    // Forwards GATT events to the delegate; completion events start the next queued command
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications are unsolicited and do not finish a queued command, so this event does
            // not advance.
            delegate.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            delegate.onCharacteristicRead(gatt, characteristic, status);
            // The delegate sees the result before the next command starts. Commands it enqueues
            // during this call are appended behind the current head, which is still in the list.
            advance();

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            delegate.onCharacteristicWrite(gatt, characteristic, status);
            advance();

        }

        // Connection-state changes also advance, so a disconnect ends the command in flight. With
        // none in flight, nothing is finished: commands the delegate queues here start in turn.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The snapshot is taken before the delegate runs. If the delegate enqueues into an
            // empty list, that command starts at once and becomes the head. Advancing afterwards
            // would pop it as though it had finished.
            boolean commandInFlight;
            synchronized (queue) {
                commandInFlight = !queue.isEmpty();
            }
            delegate.onConnectionStateChange(gatt, status, newState);
            if (commandInFlight) {
                advance();
            }
        }

        // The remaining completion events follow the same forward-then-advance order as the
        // characteristic read and write events.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            delegate.onDescriptorRead(gatt, descriptor, status);
            advance();

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            delegate.onDescriptorWrite(gatt, descriptor, status);
            advance();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            delegate.onMtuChanged(gatt, mtu, status);
            advance();
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            delegate.onPhyRead(gatt, txPhy, rxPhy, status);
            advance();
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            delegate.onPhyUpdate(gatt, txPhy, rxPhy, status);
            advance();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            delegate.onReadRemoteRssi(gatt, rssi, status);
            advance();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            delegate.onReliableWriteCompleted(gatt, status);
            advance();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            delegate.onServicesDiscovered(gatt, status);
            advance();
        }
    };


    // Drops the finished command and runs the next one, guarded by its timeout
    private void advance() {
        synchronized (queue) {
            // The finished command's timeout is cancelled first, so it cannot fire later against
            // the command that starts next.
            handler.removeCallbacksAndMessages(null);
            // A completion event with nothing queued, such as a second event after the head was
            // already popped, changes nothing.
            if (queue.size() == 0) {
                return;
            }
            // The head is assumed to be the command this event completes. There is no check that
            // the event matches it.
            queue.pop();
            if (queue.size() > 0) {
                // peek leaves the new command in the list, so it counts as in flight until its own
                // completion event.
                Command command = queue.peek();
                command.run();
                // Posted only after run() returns, with getTimeout() as the delay in milliseconds.
                // The next advance() or clear() removes it before it fires.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        command.onTimeout();
                    }
                }, command.getTimeout());
            }
        }
    }

}

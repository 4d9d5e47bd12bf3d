package MiveVia.Commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * One GATT operation for the CommandQueue. The queue moves on when the operation's completion
 * event reaches the callback it hands in through setGattCallback; a command that cannot start, or
 * whose completion does not come within getTimeout(), reports that event itself with a failure
 * status, so the queue never waits forever.
 */
public abstract class Command {

    public interface CommandCallback {
        void commandComplete(Command command);

        void commandFailed(Command command);

        void commandTimedOut(Command command);

        void commandCancelled(Command command);
    }

    private static final long DEFAULT_TIMEOUT_MS = 5000;

    protected final CommandCallback callback;
    protected final BluetoothGatt gatt;
    protected BluetoothGattCallback gattCallback;

    protected Command(CommandCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public long getTimeout() {
        return DEFAULT_TIMEOUT_MS;
    }

    public void run() {
        if (!start()) {
            callback.commandFailed(this);
            complete(BluetoothGatt.GATT_FAILURE);
        }
    }

    public void onTimeout() {
        callback.commandTimedOut(this);
        complete(BluetoothGatt.GATT_FAILURE);
    }

    /** Starts the GATT operation; false when the stack refused it. */
    protected abstract boolean start();

    /** Delivers this operation's completion event to gattCallback with the given status. */
    protected abstract void complete(int status);
}

/*
 * A Runnable whose run method does nothing.
 */
package printer.support.util;

public class Ch34xTask implements Runnable {

    @Override
    public void run() {
    }
}

/*
 * Runs the midlet's loadGraphics on its own thread.
 */
package jalnerix;

final class LoaderThread extends Thread {

	private final JalnerixMidlet midlet;

	LoaderThread(JalnerixMidlet midlet) {
		this.midlet = midlet;
	}

	public final void run() {
		midlet.loadGraphics();
	}
}

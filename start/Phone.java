import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Opens the emulator window at a phone's frame rate. The game paces its moves per frame
 * (thousandths of a pixel divided by the measured frame rate, tuned for 30 frames a second);
 * left unbounded, the emulator runs thousands of frames a second and those steps round to nothing.
 */
public class Phone {
	public static void main(String[] args) {
		EventDispatcher.maxFps = 30;
		Main.main(args);
	}
}

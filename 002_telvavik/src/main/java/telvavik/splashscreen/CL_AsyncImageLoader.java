package telvavik.splashscreen;

import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.SwingUtilities;

public class CL_AsyncImageLoader implements Runnable{
	String imageFileName = "/Images/LOGOEuropeSoftwares.jpg";
	Thread loaderThread = null;
	CL_SplashScreen parentFrame = null;
	
	public CL_AsyncImageLoader(CL_SplashScreen parent){
		this.parentFrame = parent;
		loaderThread = new Thread(this);
	}

	public void start(){
		loaderThread.start();
	}
	
	@Override
	public void run(){
		CL_SplashScreen.splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource(imageFileName));
		// Wait until done loading
		MediaTracker tracker = new MediaTracker(parentFrame);
		tracker.addImage(CL_SplashScreen.splashImage, 0);
		try{
			// Blocks this loader thread until the image finishes loading or fails; an interrupt
			// while waiting exits the whole process.
			tracker.waitForID(0);
		}
		catch (InterruptedException e){
			e.printStackTrace();
			System.exit(1);
		}

		// See if the image loaded ok, otherwise stop here
		if (tracker.isErrorID(0)) {
			System.err.println("splashloader: error loading image : " + imageFileName);
			return;
		}
		// Ok to show the image now, on the event thread that paints the frame
		SwingUtilities.invokeLater(() -> {
			parentFrame.positionAtCenter(CL_SplashScreen.splashImage.getWidth(null), CL_SplashScreen.splashImage.getHeight(null));
			CL_SplashScreen.imageLoaded = true;
			parentFrame.repaint();
		});
	}
}

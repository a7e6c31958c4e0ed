package telvavik.splashscreen;

import java.awt.MediaTracker;
import java.awt.Toolkit;

public class CL_AsyncImageLoader implements Runnable{
	String imageFileName = null;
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
		CL_SplashScreen.splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/Images/LOGOEuropeSoftwares.jpg"));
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
			// imageFileName is never assigned here, so this message prints null rather than the
			// resource path.
			System.err.println("splashloader: error loading image : " + imageFileName);
			return;
		}
		// Ok to show the image now
		parentFrame.positionAtCenter(CL_SplashScreen.splashImage.getWidth(null), CL_SplashScreen.splashImage.getHeight(null));
		CL_SplashScreen.imageLoaded = true;
		parentFrame.repaint();
	}
}

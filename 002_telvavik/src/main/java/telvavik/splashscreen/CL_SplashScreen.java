/*
 * Shows a splash image in a frame that is sized to that image. The static splashImage and
 * imageLoaded fields are shared with CL_AsyncImageLoader, which loads the image on its own thread
 * and then, on the event thread, centres the frame, sets imageLoaded and repaints. Until then
 * paint draws nothing.
 */
package telvavik.splashscreen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

import telvavik.constants.CL_Constants;

public class CL_SplashScreen extends JFrame implements CL_Constants {

    // -------------------------------------------------------------------------
    // Constants and Variables
    // -------------------------------------------------------------------------
	private static final long serialVersionUID = -5734243938589578280L;
	public static Image splashImage = null;
	/**
	 * paint draws splashImage only once this is true.
	 */
	public static boolean imageLoaded = false;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
	public CL_SplashScreen(){
		setUndecorated(false);
        setResizable(false);
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent event) {
				repaint();
			}
			@Override
			public void windowLostFocus(WindowEvent event) {
				repaint();
			}
		});
	}
	
	public void positionAtCenter(int imageWidth, int imageHeight)
	{
    	Dimension scr_dim = Toolkit.getDefaultToolkit().getScreenSize();	
		// Example: on a 1920x1080 screen, a 600x400 image gets x = 660 and y = 340; an image
		// larger than the screen gets a negative origin.
		int x = (scr_dim.width-imageWidth)/2;
        int y = (scr_dim.height-imageHeight)/2;
        this.setBounds(x, y, imageWidth, imageHeight);
	}
	
	
    @Override
	public void paint(Graphics g)
    {
    	if(imageLoaded==true){
    		g.drawImage(splashImage, 0, 0, null);
    	}
    }

	@Override
	public void update(Graphics g){
		paint(g);
	}


}

package dalvinia.mtightvnc.example;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import dalvinia.lib.gui.VisitPCJFrame;
import dalvinia.mtightvnc.VncViewer;

/**
 * A very simple VNC example
 */
public class SinglePanelExample {

    public static void main(String[] argv) {

        //create a JPanel for VncViewer to operate on
        JPanel vncPanel = new JPanel(new BorderLayout());

        //create a frame
        VisitPCJFrame frame = new VisitPCJFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //add the panel to the frame
        frame.add(vncPanel);

        //set the frames size
        frame.setSize(640, 480);
        frame.setVisible(true);

        //create VncViewer object, for the host given as the first argument; further
        //arguments are passed on as name/value pairs, such as PORT 5901
        String[] args = new String[Math.max(argv.length, 1) + 1];
        args[0] = "HOST";
        args[1] = argv.length > 0 ? argv[0] : "192.168.0.5";
        System.arraycopy(argv, Math.min(1, argv.length), args, 2, Math.max(argv.length - 1, 0));
        VncViewer v = new VncViewer(args);
        //set the panel for VncViewer to operate on
        v.setVncPanel(vncPanel);
        //let the viewer listen to the frame's window events
        frame.addWindowListener(v);
        v.enableFrameResize(true);
        v.init();
        v.start();
    }
}

/*
 * Opens a server warning window and, while it is open, forwards LogEvent notifications from the
 * server's event stream to its ServerAlertPanel.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.AsyncResult;
import com.cm55.gs.service.LogEvent;
import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.gs.swt.dialog.frame.FrameFactory;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.MethodAnnotation;

public class ServerWarningWindow extends ServerWindowBase<ServerAlertPanel>{

  private static final Logger logger = LogFactory2.getLogger(ServerWarningWindow.class);
  
  public ServerWarningWindow() {
    super("サーバ警告", new ServerAlertPanel(), false, null);
  } 
  
  /**
   * The factory's fields hold the window and subscription from the latest createFrame, shared by
   * acceptEvent and frameClosing.
   */
  public static FrameFactory<ServerWarningWindow> factory = new FrameFactory<ServerWarningWindow>() {

    ServerWarningWindow warningWindow;
    AsyncResult<?> subscription;
    
    @Override
    protected ServerWarningWindow createFrame() {
      warningWindow = new ServerWarningWindow();
      
      subscription = AppConfig.server.listenEvents();      
      // Events are routed to acceptEvent by method name.
      subscription.addListener(LogEvent.class, this, "acceptEvent");
      
      return warningWindow;
    }
    
    @Override
    @MethodAnnotation
    protected void frameClosing(FrameEvent e) {
      // The subscription is cancelled before the base closing runs, so no further events reach the
      // window being closed.
      subscription.cancel();
      subscription = null;
      super.frameClosing(e);
    }
    
    @MethodAnnotation
    public void acceptEvent(LogEvent e) {
      if (logger.isTraceEnabled()) logger.trace("acceptEvent " + e);
      warningWindow.panel.onUpdate(e);
    }
  };
}

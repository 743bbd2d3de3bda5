/*
 * Applet whose lifecycle and paint callbacks only print their own name to standard output; it
 * draws nothing.
 */
package com.prinofen.factorycast.comm.xbf;

import java.applet.Applet;
import java.awt.Graphics;

public class DummyApplet extends Applet
{
  public void init()
  {
    System.out.println("DummyApplet: init");
  }

  public void start()
  {
    System.out.println("DummyApplet: start");
  }

  public void stop()
  {
    System.out.println("DummyApplet: stop");
  }

  public void destroy()
  {
    System.out.println("DummyApplet: destroy");
  }

  public void paint(Graphics gr)
  {
    System.out.println("DummyApplet: paint");
  }
}

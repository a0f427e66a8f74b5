/*
 * Declares a controller that publishes this device's named service on a port, withdraws it, and
 * listens for other services, reporting each found one to the registered Observer.
 */
package com.elbeno.copymydata.network;

import java.net.InetAddress;

//-------------------------------------------------------------------------------------------------
// BonjourController: Interface
//-------------------------------------------------------------------------------------------------
public interface EMBonjourController
  {
  void setDelegate(Observer aDelegate);

  void publishService(String aName, int aPort);

  void unpublishService();

  void listenForService();


public interface Observer
  {
  /**
   * Receives the found service's name, host and port, which may be this device's own service.
   */
  public void onServiceFound(String aName, InetAddress aHost, int aPort);


  }
  }

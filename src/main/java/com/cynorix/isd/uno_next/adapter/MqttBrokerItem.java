/*
 * Plain data holder for MQTT broker port, URL, user, password and two flags, plus cur_ copies of
 * URL, port and flat mode.
 */
package com.cynorix.isd.uno_next.adapter;

public class MqttBrokerItem {
    public short port;
    public String brokerUrl;
    public String user;
    public String pw;
    public boolean bFlatMode;
    public boolean bAskReset;
    public String  cur_brokerUrl;
    public int cur_port;
    public boolean cur_flatMode;
}

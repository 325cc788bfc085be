package com.dradatro.netops;

// The privileged user service that Shizuku runs as the shell user (NetOpsServiceImpl).
interface INetOpsService {
    String executeCommand(String cmd) = 1;
    String radioRestart(int seconds) = 2;
    String dataCycle() = 3;
    String wifiCycle() = 4;
    String setAllowedNetworkTypes(int slot, String bitmask) = 5;
    String setPreferredNetworkType(String mode) = 6;
    String telephonyDump() = 7;
    String vpnDump() = 8;
    String getPreferredNetworkType() = 9;

    // Shizuku's user-service contract: the server sends this transaction to end the service.
    void destroy() = 16777114;
}

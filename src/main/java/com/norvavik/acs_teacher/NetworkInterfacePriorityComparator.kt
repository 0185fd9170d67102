package com.norvavik.acs_teacher

import java.net.NetworkInterface

// Wi-Fi interfaces ("wlan*" / "wifi*") sort before all others.
class NetworkInterfacePriorityComparator : Comparator<NetworkInterface> {
    /**
     * Key is "not Wi-Fi"; false sorts before true, so Wi-Fi interfaces come first.
     */
    override fun compare(o1: NetworkInterface, o2: NetworkInterface): Int = compareValues(!o1.name.startsWith("wlan") && !o1.name.startsWith("wifi"), !o2.name.startsWith("wlan") && !o2.name.startsWith("wifi"))
}

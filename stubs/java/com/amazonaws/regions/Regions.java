// Stand-in for the Amazon SDK's region list: only the region the app uses.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1
}

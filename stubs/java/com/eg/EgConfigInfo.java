/**
 * Stand-in for the agent's EgConfigInfo, the configuration of one of its components.
 */
package com.eg;

public class EgConfigInfo {
    public EgConfigInfo(String component) {
    }
}

/**
 * Stand-in for the agent's EgDateInfo: gives the current date and time as text.
 */
package com.eg;

import java.util.Date;

public class EgDateInfo {
    public EgDateInfo() {
    }

    public String egetDate() {
        return new Date().toString();
    }
}

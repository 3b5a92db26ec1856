/*
 * Data holder extending DTO with four public string fields and no behaviour.
 */
package com.welrovex.terminal.holder;

import com.welrovex.terminal.parent.DTO;

public class RealtyClass extends DTO {

    public String category;

    public String description;

    public String count;

    public String archive;
}

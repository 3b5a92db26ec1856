/*
 * Data holder extending DTO with six public string fields and no behaviour.
 */
package com.welrovex.terminal.holder;

import com.welrovex.terminal.parent.DTO;

public class Agent extends DTO {

    public String last_name;

    public String name;

    public String second_name;

    public String firm;

    public String phone;

    public String photo;

}

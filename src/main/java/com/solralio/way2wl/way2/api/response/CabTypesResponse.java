package com.solralio.way2wl.way2.api.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The cab types of a company. Each type's id is one bit of a reservation's vehicle mask.
 */
public class CabTypesResponse {
    private List<CabType> types;

    public List<CabType> getTypes() {
        return types;
    }

    public void setTypes(List<CabType> types) {
        this.types = types;
    }

    public static class CabType {
        /**
         * Used as one bit of the vehicle mask: with ids 1, 2 and 4, selecting 1 and 4 gives 5. The
         * id 0 stands for "any".
         */
        @Expose @SerializedName("id") private int id;
        @Expose @SerializedName("name") private String name;
        /**
         * Local state only; the server does not send it.
         */
        private boolean selected;

        /**
         * The no-argument constructor used when building from JSON; the fields are filled in
         * afterwards.
         */
        public CabType() {
        }

        public CabType(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}

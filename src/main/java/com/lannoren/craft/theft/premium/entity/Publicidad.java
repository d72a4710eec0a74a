package com.lannoren.craft.theft.premium.entity;

/**
 * One ad of the configuration: its id, the name of its network (an AdNetwork constant) and its
 * state. The splash uses the English accessors and the ad screens the Spanish ones; both name the
 * same fields.
 */
public class Publicidad {
    /**
     * This id is the number used in the configuration's order arrays.
     */
    private int id;
    private String type;
    /** Never null: an ad that no callback has reached yet is INIT. */
    private EstadoPublicidad state = EstadoPublicidad.INIT;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTipo() {
        return type;
    }

    public EstadoPublicidad getState() {
        return state;
    }

    public EstadoPublicidad getEstado() {
        return state;
    }

    /**
     * Both setters write the one field, so a change made through either is seen by both getters.
     */
    public void setState(EstadoPublicidad state) {
        this.state = state;
    }

    public void setEstado(EstadoPublicidad estado) {
        this.state = estado;
    }
}

/*
 * Holds one promotion's data as a serializable bean with getters and setters, and maps its numeric
 * type id to drawable resources. The three lookup methods parse the type id string, find its index
 * in promoTypes and read the entry at that index in promoRes, promoIcons or promoVipIcons. Type
 * ids other than 4, 5 and 7 fall back to -1, or to the balloon drawable for the VIP lookup.
 */
package com.ralvetia.liveclubs.model;

import com.ralvetia.liveclubs.R;

import java.io.Serializable;

public class LiveClubsPromo implements Serializable {

    /**
     * Changing this value makes Java serialization reject instances serialized with the old value.
     */
    private static final long serialVersionUID = 2438709885650428445L;
    /**
     * Index i here pairs with index i of promoIcons, promoVipIcons and promoRes, so entries must
     * be added or reordered in all four arrays together; type 5 sits at index 1 and maps to
     * promo_sports, map_sport and icono_vip_sports.
     */
    public static final int[] promoTypes = new int[] { 4, 5, 7 };
    public static final int[] promoIcons = new int[] {
            R.drawable.map_2x1,
            R.drawable.map_sport,
            R.drawable.map_promo
    };
    public static final int[] promoVipIcons = new int[] {
            R.drawable.icono_vip_2x1,
            R.drawable.icono_vip_sports,
            R.drawable.icono_vip_descuento
    };

    public static final int[] promoRes = new int[] {
        R.drawable.promo_2x1,
        R.drawable.promo_sports,
        R.drawable.promo_descuento
    };

    private String idPromocion;
    private String idLocal;
    private String descripcion;
    private String descripcionEN;
    private String horaDesde;
    private String horaHasta;
    private String idTipoPromocion;
    private String descTipoPromocion;
    private String imgTipoPromocion;
    private boolean realTime;
    private boolean popup;
    private String titulo;
    private String tituloEN;
    private String imgMapTipoPromo;


    /**
     * Arguments come in a different order from the fields: the English title and description
     * follow the Spanish ones, and popup precedes tiempoReal, which is stored in realTime.
     */
    public LiveClubsPromo(String idProm, String idLocal, String title, String desc, String titleEN, String descEN, String hourfrom, String hourto,
                          String idTipoPromocion, String descTipoPromocion, String imgTipoPromocion,
                          boolean popup, boolean tiempoReal, String imgMapTipoPromo) {
        super();
        this.idPromocion = idProm;
        this.idLocal = idLocal;
        this.titulo = title;
        this.descripcion = desc;
        this.tituloEN = titleEN;
        this.descripcionEN = descEN;
        this.horaDesde = hourfrom;
        this.horaHasta = hourto;
        this.idTipoPromocion = idTipoPromocion;
        this.descTipoPromocion = descTipoPromocion;
        this.imgTipoPromocion = imgTipoPromocion;
        this.popup = popup;
        this.realTime = tiempoReal;
        this.imgMapTipoPromo = imgMapTipoPromo;
    }

    public String getIdProm() {
        return idPromocion;
    }

    public void setIdProm(String idProm) {
        this.idPromocion = idProm;
    }

    public String getIdLocal() {
        return idLocal;
    }

    public void setIdLocal(String idLocal) {
        this.idLocal = idLocal;
    }

    public String getDescription() {
        return descripcion;
    }

    public void setDescription(String description) {
        this.descripcion = description;
    }

    public String getHourFrom() {
        return horaDesde;
    }

    public void setHourFrom(String hourFrom) {
        this.horaDesde = hourFrom;
    }

    public String getHourTo() {
        return horaHasta;
    }

    public void setHourTo(String hourTo) {
        this.horaHasta = hourTo;
    }

    public String getTypeId() {
        return idTipoPromocion;
    }

    public void setTypeId(String typeId) {
        this.idTipoPromocion = typeId;
    }

    public String getTypeDesc() {
        return descTipoPromocion;
    }

    public void setTypeDesc(String typeDesc) {
        this.descTipoPromocion = typeDesc;
    }

    public String getTypeImg() {
        return imgTipoPromocion;
    }

    public void setTypeImg(String typeImg) {
        this.imgTipoPromocion = typeImg;
    }

    public String getTitle() {
        return titulo;
    }

    public void setTitle(String title) {
        this.titulo = title;
    }

    /**
     * Returns imgMapTipoPromo, not imgTipoPromocion, which is what getTypeImg returns.
     */
    public String getTypeIcon() {
        return imgMapTipoPromo;
    }

    public void setTypeIcon(String typeIcon) {
        this.imgMapTipoPromo = typeIcon;
    }

    public boolean isTiempoReal() {
        return realTime;
    }

    public void setTiempoReal(boolean tiempoReal) {
        this.realTime = tiempoReal;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public String getTituloEN() {
        return tituloEN;
    }

    public void setTituloEN(String tituloEN) {
        this.tituloEN = tituloEN;
    }

    public String getDescripcionEN() {
        return descripcionEN;
    }

    public void setDescripcionEN(String descripcionEN) {
        this.descripcionEN = descripcionEN;
    }

    /**
     * The parsed Integer unboxes against the int element, so the match is by value; a null or
     * non-numeric type id throws NumberFormatException before any match. Type "7" hits index 2 and
     * returns promo_descuento.
     */
    public int getResIcon(){
        for (int i=0; i<promoTypes.length; i++){
            if (Integer.valueOf(getTypeId()) == promoTypes[i])
                return promoRes[i];
        }
        return -1;
    }

    /**
     * Same lookup as getResIcon, but adds ico to the map icon id; type "4" with ico 0 returns
     * map_2x1 itself. Unknown types give -1 whatever ico is.
     */
    public int getResourceIcon(int ico){
        for (int i=0; i<promoTypes.length; i++){
            if (Integer.valueOf(getTypeId()) == promoTypes[i])
                return promoIcons[i] + ico;
        }
        return -1;
    }

    /**
     * Unlike the other two lookups, an unmatched type returns the balloon drawable instead of -1.
     */
    public int getResourceVipIcon(int ico){
        for (int i=0; i<promoTypes.length; i++){
            if (Integer.valueOf(getTypeId()) == promoTypes[i])
                return promoVipIcons[i] + ico;
        }
        return R.drawable.balloon;
    }
}

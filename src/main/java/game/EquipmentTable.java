package game;

/**
 * Marker type of the equipment tables (WeaponSlots, ItemSlots). The tables hold their data as
 * statics, so neither implementers nor callers need members here.
 */
public interface EquipmentTable {
}

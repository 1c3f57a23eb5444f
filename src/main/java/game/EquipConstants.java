package game;

/**
 * Marker type of the equipment tables (EquipSets). The tables hold their data as statics, so
 * neither implementers nor callers need members here.
 */
public interface EquipConstants {
}

/*
 * Maps each structure attribute to its column name in the source data; getName returns that
 * string, and Filter implementations receive attribute maps keyed by these constants.
 */
package hec.nsi.model;

public enum DatabaseColumns {

    NAME("fd_name"),
    DAMAGE_FUNCTION("st_dmgfun"),
    DAMAGE_CATEGORY("st_damcat"),
    CONSTRUCTION_TYPE("constr_ty"),
    STRUCTURE_VALUE("val_struct"),
    CONTENT_VALUE("val_cont"),
    POPULATION_NIGHT_UNDER65("p_2am_u65"),
    POPULATION_DAY_UNDER65("p_2pm_u65"),
    POPULATION_NIGHT_OVER65("p_2am_o65"),
    POPULATION_DAY_OVER65("p_2pm_o65"),
    NUMBER_STORIES("num_storie"),
    CAR_VALUE("val_car"),
    NUMBER_OF_CARS("num_cars");

    /**
     * Column string given in the constructor.
     */
    String name;

    private DatabaseColumns(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}

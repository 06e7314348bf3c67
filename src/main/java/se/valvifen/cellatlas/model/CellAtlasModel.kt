package se.valvifen.cellatlas.model

import se.valvifen.cellatlas.R

/**
 * The cell types of the atlas and the quiz: each has a title and a typed array of its pictures. The string arrays
 * cell_atlas_start_enums and game_*_enums name these constants, and Gson stores them by name with the high scores.
 */
enum class CellAtlasModel(val titleResId: Int, val cellImagesArrayResId: Int) {
    /**
     * Constants are stored and looked up by name: in the string arrays, in Gson's saved high
     * scores and in GameModelObject's parcel. Renaming one breaks all of these.
     */
    ERYTHROCYTE(R.string.cell_erythrocyte, R.array.cell_erythrocyte_images),
    PLATELET(R.string.cell_platelet, R.array.cell_platelet_images),
    NEUTROPHIL(R.string.cell_neutrophil, R.array.cell_neutrophil_images),
    BAND_NEUTROPHIL(R.string.cell_band_neutrophil, R.array.cell_band_neutrophil_images),
    EOSINOPHIL(R.string.cell_eosinophil, R.array.cell_eosinophil_images),
    BASOPHIL(R.string.cell_basophil, R.array.cell_basophil_images),
    LYMPHOCYTE(R.string.cell_lymphocyte, R.array.cell_lymphocyte_images),
    MONOCYTE(R.string.cell_monocyte, R.array.cell_monocyte_images),
    PLASMA_CELL(R.string.cell_plasma_cell, R.array.cell_plasma_cell_images),
    MYELOBLAST(R.string.cell_myeloblast, R.array.cell_myeloblast_images),
    PROMYELOCYTE(R.string.cell_promyelocyte, R.array.cell_promyelocyte_images),
    METAMYELOCYTE(R.string.cell_metamyelocyte, R.array.cell_metamyelocyte_images)
}

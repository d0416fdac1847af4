/* SKELETON raw jquery_min */

/* SKELETON raw course_activity_js */

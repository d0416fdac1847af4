/* jQuery is not bundled: the reader script (course_activity_js) and the course pages use plain DOM calls. */

package com.zalneria.app.routing

/** Thrown when no usable route can be built for the given inputs. */
class PlanningException(message: String) : Exception(message)

package com.garsavex.singleguideapp

import com.garsavex.models.Guide

/**
 * Posted (sticky) when the single guide app's guide finished its background update.
 */
class SingleGuideAppGuideUpdatedEvent(val guide: Guide)

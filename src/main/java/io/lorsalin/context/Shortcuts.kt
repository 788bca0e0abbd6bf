package io.lorsalin.context

package com.valrelin.homewidgets

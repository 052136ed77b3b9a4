package com.cylevex.app.ui.player

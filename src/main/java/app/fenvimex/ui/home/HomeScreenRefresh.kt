package app.fenvimex.ui.home

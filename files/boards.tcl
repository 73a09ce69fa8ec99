#ONTROL: SAM-BA 2.12's board list, with the R-ION board
array set boards {
    "r-ion_board"      "r-ion_board/r-ion_board.tcl"
    "AT91SAM3S4-EK"    "at91sam3s4-ek/at91sam3s4-ek.tcl"
    "AT91SAM3S8-EK"    "at91sam3s8-ek/at91sam3s8-ek.tcl"
}

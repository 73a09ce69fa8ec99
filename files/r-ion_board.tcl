#ONTROL: the R-ION board for SAM-BA 2.12, an AT91SAM3S4 or AT91SAM3S8 with its flash at 0x400000
set target(board)     "r-ion_board"
set target(flashBase) 0x400000
